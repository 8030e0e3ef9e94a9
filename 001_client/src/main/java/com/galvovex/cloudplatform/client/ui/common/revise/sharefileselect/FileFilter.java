/*
 * Lists the file type choices for the share file selector, each with a display label and the
 * extensions it stands for; toString returns the label, and All holds a single empty expression.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import java.util.Arrays;
import java.util.List;

public enum FileFilter{
    All("全部类型","")
    ,TIF("TIF(*.tif, *.tiff)",".tif", ".tiff")
    , PDF("PDF(*.pdf)", ".pdf")
    , EPS("EPS(*.eps)", ".eps")
    , PS2("PS2(*.ps2)", ".ps2")
    , S2("S2(*.s2)", ".s2")
    , PRN("PRN(*.prn)", ".prn")
    , PS("PS(*.ps)", ".ps");
    private String name;
    private List<String> expressions;

    FileFilter(String name,String... expressions) {
        this.name = name;
        this.expressions = Arrays.asList(expressions);
    }
    @Override
    public String toString(){
        return name;
    }

    public List<String> getExpressions(){
        return expressions;
    }
}
