// Stand-in of the platform's write-back event arguments: a source row closed.
package kd.bos.entity.botp.plugin.args;

public class AfterCloseRowEventArgs extends WriteBackEventArgs {
}
