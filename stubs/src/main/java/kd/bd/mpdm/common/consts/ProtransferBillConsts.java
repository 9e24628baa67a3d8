// Replacement of the mpdm module's process-transfer constants: the transfer types that move out of an operation.
package kd.bd.mpdm.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProtransferBillConsts {
    /** 11 transfer out to the next operation, 12 transfer out to stock. */
    public static final List<String> OUT_TRANSFERTYPE = Collections.unmodifiableList(Arrays.asList("11", "12"));
}
