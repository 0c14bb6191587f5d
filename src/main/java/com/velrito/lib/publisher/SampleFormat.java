package com.velrito.lib.publisher;

/**
 * 描述 ：java语言的sampleFmt类型
 */
public enum SampleFormat {
    SAMPLE_FORMAT_NONE(-1),
    SAMPLE_FMT_U8(0),         ///< unsigned 8 bits
    SAMPLE_FMT_S16(1),        ///< signed 16 bits
    SAMPLE_FMT_S32(2),        ///< signed 32 bits
    SAMPLE_FMT_FLT(3),        ///< float
    SAMPLE_FMT_DBL(4),        ///< double

    SAMPLE_FMT_U8P(5),        ///< unsigned 8 bits, planar
    SAMPLE_FMT_S16P(6),       ///< signed 16 bits, planar
    SAMPLE_FMT_S32P(7),       ///< signed 32 bits, planar
    SAMPLE_FMT_FLTP(8),       ///< float, planar
    SAMPLE_FMT_DBLP(9),       ///< double, planar
    SAMPLE_FMT_S64(10),       ///< signed 64 bits
    SAMPLE_FMT_S64P(11),      ///< signed 64 bits, planar

    SAMPLE_FMT_NB(12);           ///< Number of sample formats. DO NOT USE if linking dynamically

    /**
     * Formats are identified by code, not by ordinal(). NONE is -1 and the rest start at 0, so
     * changing a code changes its meaning.
     */
    public final int code;

    SampleFormat(int code) {
        this.code = code;
    }
}
