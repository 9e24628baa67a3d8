// Stand-in of the platform's write-back event arguments: creating a link row.
package kd.bos.entity.botp.plugin.args;

public class BeforeCreateArticulationRowEventArgs extends WriteBackEventArgs {
}
