// Stand-in of the platform's write-back event arguments: the excess check.
package kd.bos.entity.botp.plugin.args;

public class BeforeExcessCheckEventArgs extends WriteBackEventArgs {
}
