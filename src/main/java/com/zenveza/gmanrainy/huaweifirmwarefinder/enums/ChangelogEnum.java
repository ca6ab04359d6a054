package com.zenveza.gmanrainy.huaweifirmwarefinder.enums;

/**
 * The changelog of one language of the changelog XML.
 */
public class ChangelogEnum {
    public String language;
    public String changelog;

    public ChangelogEnum(String language, String changelog) {
        this.language = language;
        this.changelog = changelog;
    }
}
