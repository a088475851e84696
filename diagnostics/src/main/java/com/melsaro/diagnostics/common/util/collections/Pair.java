package com.melsaro.diagnostics.common.util.collections;

import java.io.Serializable;

/**
 * Two values held together. Pairs are equal when both sides are equal, so they can be used as map keys.
 */
public class Pair<L, R> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final L left;
    public final R right;

    public Pair(L left, R right)
    {
        this.left = left;
        this.right = right;
    }

    public L getLeft()
    {
        return left;
    }

    public R getRight()
    {
        return right;
    }

    /**
     * True when the pairs are equal, or when one is the other with its sides swapped: (a,b) matches
     * both (a,b) and (b,a).
     */
    public static boolean equalsEitherWay(Pair<?, ?> p1, Pair<?, ?> p2)
    {
        return p1.equals(p2) || (eq(p1.left, p2.right) && eq(p1.right, p2.left));
    }

    private static boolean eq(Object o1, Object o2)
    {
        return (o1 == o2) || ((null != o1) && o1.equals(o2));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return eq(left, other.left) && eq(right, other.right);
    }

    @Override
    public int hashCode()
    {
        return 31 * (null == left ? 0 : left.hashCode()) + (null == right ? 0 : right.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + left + ", " + right + ")";
    }
}
