// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.markdown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Markdown to HTML, handed on to CommonMark. */
public class MarkDown2Html {

    private static final Pattern EXTRA_EMPTY_LINES = Pattern.compile( "\\n[ \\t]*\\n((?:[ \\t]*\\n)+)" );

    private boolean blankTarget;

    private boolean hardbreak;

    private boolean emptyLine;

    /** @param on links open in a new window */
    public MarkDown2Html blankTarget( boolean on ) {
        blankTarget = on;
        return this;
    }

    /** @param on a line break in a paragraph is kept */
    public MarkDown2Html hardbreak( boolean on ) {
        hardbreak = on;
        return this;
    }

    /** @param on each empty line after the first between paragraphs is kept as an empty paragraph */
    public MarkDown2Html emptyLine( boolean on ) {
        emptyLine = on;
        return this;
    }

    /**
     * @param markdown the text
     * @return the HTML
     */
    public String convert( String markdown ) {
        if( emptyLine ) {
            Matcher m = EXTRA_EMPTY_LINES.matcher( markdown );
            StringBuilder sb = new StringBuilder();
            while( m.find() ) {
                m.appendReplacement( sb, Matcher.quoteReplacement( "\n\n" + "&nbsp;\n\n".repeat( m.group( 1 ).split( "\n", -1 ).length - 1 ) ) );
            }
            markdown = m.appendTail( sb ).toString();
        }
        HtmlRenderer.Builder renderer = HtmlRenderer.builder().escapeHtml( true );
        if( hardbreak ) {
            renderer.softbreak( "<br />\n" );
        }
        if( blankTarget ) {
            renderer.attributeProviderFactory( context -> ( node, tag, attributes ) -> {
                if( "a".equals( tag ) ) {
                    attributes.put( "target", "_blank" );
                    attributes.put( "rel", "noopener" );
                }
            } );
        }
        return renderer.build().render( Parser.builder().build().parse( markdown ) );
    }
}
