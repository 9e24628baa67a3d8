// Stand-in of the platform's write-back event arguments: closing a source row.
package kd.bos.entity.botp.plugin.args;

public class BeforeCloseRowEventArgs extends WriteBackEventArgs {
}
