package net.mivorio.dev524178.app498884;

/**
 * Resource arrays that the views read, pointed at the generated R.
 */
final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
