/*
 * Adds the played content to the base template. ContentBean reshapes two JSON values:
 * titleSubtext1 is returned as the artist, and the provider object is reduced to its name, which
 * is null when the provider is absent.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * The RenderPlayerInfo payload: what the player plays.
 */
public class LPAVSRenderPlayerInfo extends LPAVSMessage {
    private ContentBean content;

    public ContentBean getContent() {
        return content;
    }

    public static class ContentBean {
        private String title;
        private String titleSubtext1;
        private ImageBean art;
        private ProviderBean provider;

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return titleSubtext1;
        }

        public ImageBean getArt() {
            return art;
        }

        public String getProvider() {
            return provider == null ? null : provider.name;
        }
    }

    static class ProviderBean {
        String name;
    }
}
