package dev.prism.core

internal object SymbolDetector {
    fun candidates(image: PrismImage, thorough: Boolean): List<SymbolGeometry> = TODO()
    fun detect(image: PrismImage, thorough: Boolean): SymbolGeometry? = TODO()
    fun detectAll(image: PrismImage, wanted: Int): List<SymbolGeometry> = TODO()
    fun detectInRegion(image: PrismImage, matrixModules: Int, left: Int, top: Int, right: Int, bottom: Int): SymbolGeometry? = TODO()
    fun fromCorners(matrixModules: Int, corners: List<DoubleArray>): SymbolGeometry = TODO()
    fun corners(geometry: SymbolGeometry): List<DoubleArray> = TODO()
}
