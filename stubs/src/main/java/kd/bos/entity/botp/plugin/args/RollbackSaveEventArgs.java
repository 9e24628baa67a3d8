// Stand-in of the platform's write-back event arguments: a failed write-back rolled back.
package kd.bos.entity.botp.plugin.args;

public class RollbackSaveEventArgs extends WriteBackEventArgs {
}
