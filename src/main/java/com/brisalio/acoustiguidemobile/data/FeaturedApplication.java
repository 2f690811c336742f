package com.brisalio.acoustiguidemobile.data;

/**
 * One entry of the services server's featured-apps list: its store link, its title and the URL
 * of its icon.
 */
public class FeaturedApplication {
    public String url;
    public String title;
    public String icon;

    public FeaturedApplication() {
    }

    public FeaturedApplication(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
