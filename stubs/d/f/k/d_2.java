// Stand-in for a shortened support-library class (a Pair): two values made by a(first, second).
package d.f.k;

public class d_2<F, S> {
    public final F a;
    public final S b;

    public d_2(F first, S second) {
        this.a = first;
        this.b = second;
    }

    public static <F, S> d_2<F, S> a(F first, S second) {
        return new d_2<>(first, second);
    }
}
