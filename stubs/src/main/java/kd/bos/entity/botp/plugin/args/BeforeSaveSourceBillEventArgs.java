// Stand-in of the platform's write-back event arguments: saving the source bills.
package kd.bos.entity.botp.plugin.args;

public class BeforeSaveSourceBillEventArgs extends WriteBackEventArgs {
}
