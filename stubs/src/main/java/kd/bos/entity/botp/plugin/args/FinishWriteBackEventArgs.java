// Stand-in of the platform's write-back event arguments: the end of the write-back.
package kd.bos.entity.botp.plugin.args;

public class FinishWriteBackEventArgs extends WriteBackEventArgs {
}
