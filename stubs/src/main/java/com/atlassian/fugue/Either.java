// Stand-in for the fugue library (com.atlassian.fugue.Either): a value that is either a left or a right, with the members the plug-in and its host use.
package com.atlassian.fugue;

import java.util.NoSuchElementException;

/**
 * Either a left value (by convention the error) or a right value (the result).
 *
 * @param <L> the left type
 * @param <R> the right type
 */
public final class Either<L, R> {
    private final boolean isRight;
    private final L leftValue;
    private final R rightValue;

    private Either(boolean isRight, L leftValue, R rightValue) {
        this.isRight = isRight;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<L, R>(false, value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<L, R>(true, null, value);
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public LeftProjection left() {
        return new LeftProjection();
    }

    public RightProjection right() {
        return new RightProjection();
    }

    /**
     * The right value, or null if this is a left.
     */
    public R getOrNull() {
        return isRight ? rightValue : null;
    }

    @Override
    public String toString() {
        return isRight ? "Right(" + rightValue + ")" : "Left(" + leftValue + ")";
    }

    /**
     * The left side: defined if this is a left.
     */
    public final class LeftProjection {
        private LeftProjection() {
        }

        public boolean isDefined() {
            return !isRight;
        }

        /**
         * @throws NoSuchElementException if this is a right
         */
        public L get() {
            if (isRight) {
                throw new NoSuchElementException("left() of a Right");
            }
            return leftValue;
        }

        public L getOrNull() {
            return isRight ? null : leftValue;
        }
    }

    /**
     * The right side: defined if this is a right.
     */
    public final class RightProjection {
        private RightProjection() {
        }

        public boolean isDefined() {
            return isRight;
        }

        /**
         * @throws NoSuchElementException if this is a left
         */
        public R get() {
            if (!isRight) {
                throw new NoSuchElementException("right() of a Left");
            }
            return rightValue;
        }

        public R getOrNull() {
            return isRight ? rightValue : null;
        }
    }
}
