/*
 * Lists the fonts offered for annotation text, each with a Chinese display name, an English name
 * used for lookup, and the family name passed to JavaFX. Initialising the class first registers
 * five bundled TrueType files with JavaFX through Font.loadFont, so that those family names are
 * available.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javafx.scene.text.Font;

public enum AnnotationFontType
{ 
    DEFAULT("缺省字体", "Default", "FZLanTingHei-R-GBK"),
    SONG_TI("宋体", "Song", "FZShuSong-Z01"),
    HEI_TI("黑体", "Hei", "FZHei-B01"),
    KAI_TI("楷体", "Kai", "FZNewKai-Z03"),
    FANG_SONG("仿宋", "FangSong", "FZFangSong-Z02");
    
    private final String name;
    private final String engName;
    private final String fontFamilyName;
    
    static
    {
        // This runs once when the enum class initialises; an IOException for one file is printed
        // and the loop goes on to the next.
        List<String> fontFileNames = Arrays.asList("FZFSK.TTF", "FZHTK.TTF", "FZLTHK.TTF", "FZSSK.TTF", "FZXKTK.TTF");
        for (String fontFileName : fontFileNames)
        {
            try (InputStream inputStream =
                    AnnotationFontType.class.getResourceAsStream("/font/" + fontFileName))
            {
                Font.loadFont(inputStream, 12);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private AnnotationFontType(String name, String engName, String fontFamilyName)
    {
        this.name = name;
        this.engName = engName;
        this.fontFamilyName = fontFamilyName;
    }
    
    public String getEngName()
    {
        return engName;
    }
    
    public String getFontFamilyName()
    {
        return fontFamilyName;
    }
    
    @Override
    public String toString()
    {
        // Returns the Chinese name, so that is the text produced wherever the constant is turned
        // into a string.
        return name;
    }
    
    /**
     * 根据英文字体名称查找
     * 
     * @param engName 要查找的英文字体名称
     * @return 对应的枚举成员
     */
    public static AnnotationFontType findByEngName(String engName)
    {
        // A null name and an unknown name both fall back to DEFAULT. Matching is exact and
        // case-sensitive: "Hei" yields HEI_TI, while "hei" yields DEFAULT.
        if (engName == null)
        {
            return DEFAULT;
        }
        
        for (AnnotationFontType item : AnnotationFontType.values())
        {
            if (item.engName.equals(engName))
            {
                return item;
            }
        }
        
        return DEFAULT;
    }
}
