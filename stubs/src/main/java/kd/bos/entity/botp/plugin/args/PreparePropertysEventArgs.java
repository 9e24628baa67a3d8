// Stand-in of the platform's write-back event arguments: reading the target bills' fields.
package kd.bos.entity.botp.plugin.args;

public class PreparePropertysEventArgs extends WriteBackEventArgs {
}
