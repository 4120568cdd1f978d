/*
 * Gson-mapped record of one module, binding JSON names such as moduleAuthor and moduleState onto
 * shorter field names. Every setter except setDelete is private, so values arrive through
 * deserialization and callers only read them. getUrl does not return the stored url as is; it
 * passes it through FileNameEncoder.encodeFileNameOnly.
 */
package com.teltavel.controller.bean;

import com.google.gson.annotations.SerializedName;
import com.teltavel.controller.FileNameEncoder;

public class ModuleBean {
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
    @SerializedName(value = "moduleState")
    private int state;
    @SerializedName("url")
    private String url;

    /**
     * Carries no SerializedName annotation. ModController.mod sets it to true before submitting
     * the bean.
     */
    private boolean delete;

    private void setAuthor(String author) {
        this.author = author;
    }

    private void setDesc(String desc) {
        this.desc = desc;
    }

    private void setSize(String size) {
        this.size = size;
    }

    private void setState(int state) {
        this.state = state;
    }

    private void setGameId(String gameId) {
        this.gameId = gameId;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void setName(String name) {
        this.name = name;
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

    /**
     * 详情
     */
    public String getModuleDesc() {
        return desc;
    }

    /**
     * 模块名称
     */
    public String getModuleName() {
        return name;
    }

    /**
     * 大小
     */
    public String getModuleSize() {
        return size;
    }

    /**
     * 状态
     */
    public int getModuleState() {
        return state;
    }

    /**
     * 包下载地址
     */
    public String getUrl() {
        // Each call encodes the stored url again, and no getter returns the raw value.
        return FileNameEncoder.encodeFileNameOnly(url);
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
