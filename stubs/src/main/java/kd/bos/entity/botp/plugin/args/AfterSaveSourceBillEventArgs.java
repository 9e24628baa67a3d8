// Stand-in of the platform's write-back event arguments: the source bills saved.
package kd.bos.entity.botp.plugin.args;

public class AfterSaveSourceBillEventArgs extends WriteBackEventArgs {
}
