/*
 * Bundles three parts: a list of BookFsApiJson entries, one MediaJson and a list of
 * TypesettingSheetApiJson entries. The parts are set independently through plain accessors, and
 * each stays null until set, so callers must check before iterating.
 */
package com.galvovex.mrp.web.jsonEntity;

import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;

import java.util.List;

public class BookDetail {

    private List<BookFsApiJson> bookFs;
    private MediaJson mediaJson;
    private List<TypesettingSheetApiJson> typeSettingSheetJsonList;

    public List<BookFsApiJson> getBookFs() {
        return bookFs;
    }

    public void setBookFs(List<BookFsApiJson> bookFs) {
        this.bookFs = bookFs;
    }

    public MediaJson getMediaJson() {
        return mediaJson;
    }

    public void setMediaJson(MediaJson mediaJson) {
        this.mediaJson = mediaJson;
    }

    public List<TypesettingSheetApiJson> getTypeSettingSheetJsonList() {
        return typeSettingSheetJsonList;
    }

    public void setTypeSettingSheetJsonList(List<TypesettingSheetApiJson> typeSettingSheetJsonList) {
        this.typeSettingSheetJsonList = typeSettingSheetJsonList;
    }
}
