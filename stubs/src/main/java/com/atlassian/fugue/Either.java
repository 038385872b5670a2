// Stand-in for the fugue library (com.atlassian.fugue.Either): a value that is either a left or a right, with the members the plug-in and its host use.
package com.atlassian.fugue;

/**
 * Either a left value (by convention the error) or a right value (the result).
 */
public final class Either<L, R> {
    private final boolean isRight;
    private final R rightValue;

    private Either(boolean isRight, R rightValue) {
        this.isRight = isRight;
        this.rightValue = rightValue;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<L, R>(false, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<L, R>(true, value);
    }

    public RightProjection right() {
        return new RightProjection();
    }

    /** The right value, or null if this is a left. */
    public R getOrNull() {
        return rightValue;
    }

    /** The right side: defined if this is a right. */
    public final class RightProjection {
        public boolean isDefined() {
            return isRight;
        }
    }
}
