package report.docs;

/**
 * The level of a heading in a document, Heading1 the highest.
 */
public enum HeadingLevel {
    /**
     * Order matters: outputs use ordinal() + 1 as the level number.
     */
    Heading1,
    Heading2,
    Heading3,
    Heading4,
    Heading5,
    Heading6,
    Heading7,
    Heading8,
    Heading9
}
