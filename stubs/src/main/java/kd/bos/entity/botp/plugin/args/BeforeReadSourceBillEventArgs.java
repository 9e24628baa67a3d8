// Stand-in of the platform's write-back event arguments: reading the source bills.
package kd.bos.entity.botp.plugin.args;

public class BeforeReadSourceBillEventArgs extends WriteBackEventArgs {
}
