// Stand-in of the platform's write-back event arguments: the source bills read.
package kd.bos.entity.botp.plugin.args;

public class AfterReadSourceBillEventArgs extends WriteBackEventArgs {
}
