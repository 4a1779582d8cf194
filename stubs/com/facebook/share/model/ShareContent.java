// Stand-in for Facebook Share (ShareContent)
package com.facebook.share.model;

public abstract class ShareContent<P extends ShareContent<P, E>, E extends ShareContent.Builder<P, E>> {

    public abstract static class Builder<P extends ShareContent<P, E>, E extends Builder<P, E>> {
        public abstract P build();
    }
}
