// Stand-in of the platform's write-back event arguments: the excess check done.
package kd.bos.entity.botp.plugin.args;

public class AfterExcessCheckEventArgs extends WriteBackEventArgs {
}
