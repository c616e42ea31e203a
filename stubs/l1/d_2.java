// Stand-in for the Google Mobile Ads SDK's ad request and its builder (no ad network here)
package l1;

public class d_2 {

    public static class a_2 {

        /** Builds the request. */
        public d_2 c() {
            return new d_2();
        }
    }
}
