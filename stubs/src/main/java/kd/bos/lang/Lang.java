// Stand-in of the platform's language enum; the stand-in speaks zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
