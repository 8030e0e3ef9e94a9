/*
 * The order of the constants is part of the protocol with the native loader, because their ordinal
 * values are what it receives; inserting or reordering constants changes which filter it applies.
 */
package com.galvovex.cloudplatform.client.common.image;

/*
 * Resampling filter passed by ordinal to the native image loader.
 */
public enum FilterType {
    UndefinedFilter,
    /**
     * Ordinal 1; used for unresampled block reads and for heavy downscaling.
     */
    PointFilter,
    BoxFilter,
    TriangleFilter,
    HermiteFilter,
    HannFilter,
    HammingFilter,
    BlackmanFilter,
    GaussianFilter,
    QuadraticFilter,
    CubicFilter,
    CatromFilter,
    MitchellFilter,
    JincFilter,
    SincFilter,
    SincFastFilter,
    KaiserFilter,
    WelchFilter,
    ParzenFilter,
    BohmanFilter,
    BartlettFilter,
    LagrangeFilter,
    LanczosFilter,
    LanczosSharpFilter,
    Lanczos2Filter,
    Lanczos2SharpFilter,
    RobidouxFilter,
    RobidouxSharpFilter,
    CosineFilter,
    SplineFilter,
    LanczosRadiusFilter,
    SentinelFilter
};
