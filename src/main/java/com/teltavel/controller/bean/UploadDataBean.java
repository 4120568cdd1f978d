/*
 * Gson-mapped module metadata for uploads, using the same JSON names as ModuleBean for game id,
 * author, description, size and name. It has no state, url or delete fields. Unlike ModuleBean,
 * every field has a public setter, so callers can fill it in themselves.
 */
package com.teltavel.controller.bean;

import com.google.gson.annotations.SerializedName;

public class UploadDataBean {
    @SerializedName("gameId")
    private String gameId;

    @SerializedName("moduleAuthor")
    private String author;
    @SerializedName("moduleDesc")
    private String desc;
    @SerializedName("moduleSize")
    private String size;
    @SerializedName("moduleName")
    private String name;

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * 作者
     */
    public String getModuleAuthor() {
        return author;
    }

    public void setModuleAuthor(String author) {
        this.author = author;
    }

    /**
     * 详情
     */
    public String getModuleDesc() {
        return desc;
    }

    public void setModuleDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 大小
     */
    public String getModuleSize() {
        return size;
    }

    public void setModuleSize(String size) {
        this.size = size;
    }

    /**
     * 模块名称
     */
    public String getModuleName() {
        return name;
    }

    public void setModuleName(String name) {
        this.name = name;
    }
}
