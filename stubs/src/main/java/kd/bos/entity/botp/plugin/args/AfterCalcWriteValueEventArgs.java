// Stand-in of the platform's write-back event arguments: the value a rule writes back.
package kd.bos.entity.botp.plugin.args;

public class AfterCalcWriteValueEventArgs extends WriteBackEventArgs {
}
