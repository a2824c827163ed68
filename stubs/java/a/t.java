package a;

/**
 * Replacement for OkHttp 3's MultipartBody under the shrunk name the app calls; hands on to
 * okhttp3.MultipartBody. e is MultipartBody.FORM and a_2 its Builder.
 */
public final class t extends y.Wrapped {

    public static final s e = new s(okhttp3.MultipartBody.FORM);

    t(okhttp3.MultipartBody delegate) {
        super(delegate);
    }

    /** MultipartBody.Builder. */
    public static final class a_2 {

        private final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();

        /** setType(MediaType). */
        public a_2 a(s type) {
            builder.setType(type.delegate);
            return this;
        }

        /** addFormDataPart(name, value). */
        public a_2 a(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        /** addFormDataPart(name, filename, body). */
        public a_2 a(String name, String filename, y body) {
            builder.addFormDataPart(name, filename, body.toOkHttp());
            return this;
        }

        /** build(). */
        public t a() {
            return new t(builder.build());
        }
    }
}
