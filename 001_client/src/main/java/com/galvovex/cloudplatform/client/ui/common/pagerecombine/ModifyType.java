/*
 * Tags what happens to a page; NONE means unchanged.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

enum ModifyType {
    NONE,
    REPLACE,
    INSERT,
    DELETE
}
