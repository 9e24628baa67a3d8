// Stand-in of the platform's write-back event arguments: running a write-back rule.
package kd.bos.entity.botp.plugin.args;

public class BeforeExecWriteBackRuleEventArgs extends WriteBackEventArgs {
}
