package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * The kinds of template statements and document nodes the word processor handles.
 */
public enum Statement {
    /**
     * Cell, Table, Row and Shape here are constants, not the library's node classes of the same
     * names.
     */
    TableOfContent, Table, Row, Cell, Shape, GroupShape, Chart, SameLineExpression, ForObjects, ForAggregator,
    For, If, IfForFilter, End, Paragraph, Field, HyperLink, Image, Images, ImageUrl, Javascript, Markup, Markups,
    QRCode, Set
}
