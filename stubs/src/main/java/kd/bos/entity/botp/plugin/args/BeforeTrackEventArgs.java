// Stand-in of the platform's write-back event arguments: tracking the source rows.
package kd.bos.entity.botp.plugin.args;

public class BeforeTrackEventArgs extends WriteBackEventArgs {
}
