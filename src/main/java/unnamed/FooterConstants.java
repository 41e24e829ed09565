/*
 * FOOTER_OFFSET is Constants.HEIGHT minus 60, fixed at interface initialization.
 */
package unnamed;

interface FooterConstants
{
    int FOOTER_OFFSET = Constants.HEIGHT - 60;
}
