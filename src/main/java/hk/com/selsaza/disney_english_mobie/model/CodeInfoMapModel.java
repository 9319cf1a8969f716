/*
 * Plain data types for a smartpen data file: a header, a language count, language blocks of codes,
 * and each code's resources given as type, offset and length. There are also two lookup maps.
 * Nothing in this class fills them; getCodeMap and getCodeListMap hand out the live instances for
 * other code to fill and read.
 */
package hk.com.selsaza.disney_english_mobie.model;

import android.util.SparseArray;

import java.util.List;

/**
 * The codes of the smartpen data files: code to language to media, and language to its codes.
 */
public class CodeInfoMapModel {

    /** The 8-byte signature that starts every data file */
    public static final String SIGNATURE = "SMARTPEN";

    /**
     * SparseArray keeps the int keys unboxed at both levels.
     */
    private final SparseArray<SparseArray<MediaItem>> mCodeMap = new SparseArray<>();
    private final SparseArray<List<Integer>> mCodeListMap = new SparseArray<>();

    public static class Header {
        public String signature;
        public int version;
        public short reserved;
    }

    public static class Body {
        public int langCount;
    }

    public static class LangBlock {
        public int langNo;
        public int codeCount;
        public List<Code> codeList;
    }

    public static class Code {
        public int code;
        public int resCount;
        public List<ResourceItem> resList;
    }

    public static class ResourceItem {
        public int type;
        public long offset;
        public long len;
    }

    public static class MediaItem {
        public String path;
        public List<ResourceItem> resList;
    }

    /**
     * The match is exact and case-sensitive; a null signature gives false.
     */
    public static boolean isValidSignature(String signature) {
        return SIGNATURE.equals(signature);
    }

    /**
     * Returns the live map, not a copy, so writers and readers share one instance.
     */
    public SparseArray<SparseArray<MediaItem>> getCodeMap() {
        return mCodeMap;
    }

    public SparseArray<List<Integer>> getCodeListMap() {
        return mCodeListMap;
    }
}
