// Stand-in of the platform's write-back event arguments: the amount committed to a source row.
package kd.bos.entity.botp.plugin.args;

public class AfterCommitAmountEventArgs extends WriteBackEventArgs {
}
