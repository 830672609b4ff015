/*
 * Sizes an image view so its content keeps the drawable's aspect ratio inside the space the parent
 * offers. The constructor reads the adjust flags, an optional ancestor id and two ratios from XML
 * attributes. onMeasure removes padding from the offered size and may cap it at a fraction of that
 * ancestor's size. It then replaces one or both measure specs with EXACTLY specs scaled from the
 * drawable's intrinsic size. Finally it hands the result to ImageView's own measuring.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that maintains the aspect ratio of its image.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of the adjust attribute. When it is set alone, the height is derived from the
     * available width.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of the adjust attribute. When it is set alone, the width is derived from the available
     * height; with bit 1 also set, both sizes are fitted.
     */
    private final boolean adjustHeight;
    /**
     * This is View.NO_ID when no ancestor id is given, and the ancestor cap is then skipped.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; 1.0 for both means no cap is
     * applied, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes defStyle 0 to the three-argument constructor, so attributes come only from the
        // XML and the theme.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int adjustKinds = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // An adjust value of 3 sets both bits, 1 sets only adjustWidth, 2 sets only adjustHeight,
        // and 0 keeps the plain ImageView measuring.
        adjustWidth = (adjustKinds & 0x00000001) == 0x00000001;
        adjustHeight = (adjustKinds & 0x00000002) == 0x00000002;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of each spec is read; the mode is ignored, so an UNSPECIFIED spec
        // usually contributes a size of 0.
        double width = MeasureSpec.getSize(widthMeasureSpec);
        double height = MeasureSpec.getSize(heightMeasureSpec);

        // Measure our padding.
        final int paddingX = getPaddingLeft()+getPaddingRight();
        final int paddingY = getPaddingTop()+getPaddingBottom();

        // Reduce by padding.
        width -= paddingX;
        height -= paddingY;

        // Reduce corresponding to parent, if any.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v = (View)getParent();
            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double maxWidth = 0.0;
                        double maxHeight = 0.0;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, a measured width of 1000, widthRatio 0.5 and
                        // paddingX 20 give maxWidth 480.
                        if (lp.width > 0) {
                            maxWidth = lp.width * widthRatio - paddingX;
                        } else {
                            maxWidth = v.getMeasuredWidth() * widthRatio - paddingX;
                        }
                        if (lp.height > 0) {
                            maxHeight = lp.height * heightRatio - paddingY;
                        } else {
                            maxHeight = v.getMeasuredHeight() * heightRatio - paddingY;
                        }
                        // A non-positive cap is ignored, which covers an ancestor not measured
                        // yet: 0 * ratio - padding is at most zero. The cap only ever shrinks the
                        // size.
                        if (maxWidth > 0.0 && width > maxWidth) {
                            width = maxWidth;
                        }
                        if (maxHeight > 0.0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    break;
                }
                // The root's parent is not a View, which ends the walk.
                v = v.getParent() instanceof View ? (View)v.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {

            if (adjustWidth && adjustHeight) {

                // Find the max scale factor for width and height that maintains aspect ratio.
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();
                // An intrinsic size of -1 (no intrinsic size) or 0 skips the fit and keeps the
                // original specs.
                if (dwidth > 0.0 && dheight > 0.0) {
                    // Fit in the width.
                    double scaleW = Math.abs(width / dwidth);
                    // Fit in height.
                    double scaleH = Math.abs(height / dheight);
                    // The smaller scale keeps both sides inside the available space. For 300x200
                    // available and a 100x50 drawable, scaleW is 3 and scaleH is 4, so scale 3
                    // gives 300x150. Math.abs keeps the scale non-negative when padding exceeds
                    // the spec size.
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view, not only the content.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dwidth * scale + 0.5) + paddingX,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dheight * scale + 0.5) + paddingY,
                            MeasureSpec.EXACTLY);
                }

            } else if (adjustWidth) {
                // Adjust for height.
                double dwidth = drawable.getIntrinsicWidth();
                if (dwidth > 0.0) {
                    double dheight = drawable.getIntrinsicHeight();
                    // Height follows width through the drawable's ratio. A width of 300 with a
                    // 100x50 drawable gives 300 * 50 / 100 = 150, plus paddingY.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * dheight / dwidth + 0.5) + paddingY,
                            MeasureSpec.EXACTLY);
                }

            } else if (adjustHeight) {
                // Adjust for width.
                double dheight = drawable.getIntrinsicHeight();
                if (dheight > 0.0) {
                    double dwidth = drawable.getIntrinsicWidth();
                    // Width follows height the same way. A height of 150 with a 100x50 drawable
                    // gives 150 * 100 / 50 = 300, plus paddingX.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * dwidth / dheight + 0.5) + paddingX,
                            MeasureSpec.EXACTLY);
                }

            }
            // Otherwise don't adjust for aspect ratio, do default behavior.

        }

        // The EXACTLY specs built above fix ImageView's size. When no branch replaced a spec, the
        // caller's original spec is passed on unchanged, so the padding and ancestor caps have no
        // effect on it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
