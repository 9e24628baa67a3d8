// Stand-in of the platform's link-set item of a write-back (the plug-ins only pass it on).
package kd.bos.entity;

public class LinkSetItemElement {
}
