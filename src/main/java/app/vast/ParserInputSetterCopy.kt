package app.vast

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
         * Helper to set parser input to the text as normalized by the [VastParser].
         */
        class ParserInputSetterCopy(private val xmlReader: VastParser, private val text: String) : (XmlPullParser) -> Unit {
            /**
             * Normalizes the text on each call and hands the parser a fresh reader over it.
             */
            override fun invoke(parser: XmlPullParser) {
                parser.setInput(StringReader(xmlReader.normalize(text)))
            }
        }
