// Stand-in of the platform's conversion event arguments: the targets after the conversion.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertEventArgs {
    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        super(targetExtDataEntitySet);
    }
}
