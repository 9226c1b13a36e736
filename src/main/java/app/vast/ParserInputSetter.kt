package app.vast

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
         * Helper to set parser input to the text as normalized by the [VastParser].
         */
        class ParserInputSetter(private val xmlReader: VastParser, private val text: String) : (XmlPullParser) -> Unit {
            /**
             * The text is normalized on every call, so repeated invocations normalize it again.
             */
            override fun invoke(parser: XmlPullParser) {
                parser.setInput(StringReader(xmlReader.normalize(text)))
            }
        }
