package com.brilarix.csht.entity;

/**
 * One drawer menu row. Gson fills it from the server's menu, so the field names are the JSON keys.
 */
public class MenuModel {
    private String name;
    /**
     * A file name under the assets folder "menu/".
     */
    private String icon;
    /**
     * A page name (or full http URL) when iswebview, otherwise the action name.
     */
    private String url;
    private boolean iswebview;
    private boolean hastitle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean iswebview() {
        return iswebview;
    }

    public void setIswebview(boolean iswebview) {
        this.iswebview = iswebview;
    }

    public boolean isHastitle() {
        return hastitle;
    }

    public void setHastitle(boolean hastitle) {
        this.hastitle = hastitle;
    }
}
