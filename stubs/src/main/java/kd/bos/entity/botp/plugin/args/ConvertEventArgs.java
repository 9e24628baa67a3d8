// Stand-in of the platform's conversion event arguments: the target data entities being built (common base).
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public ConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
