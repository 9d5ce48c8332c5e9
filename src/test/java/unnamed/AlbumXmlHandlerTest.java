/*
 * Parses one album answer with SAX into an Album and checks that URLs containing an &amp; entity
 * come back whole. The entity must become & in each URL, and the spaces around the thumbnail text
 * must be trimmed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class AlbumXmlHandlerTest {

    @Test
    public void photoUrlsWithAnEntityAreReadWhole() throws Exception {
        String xml = "<album id=\"7\" totalcount=\"1\" title=\"Trip\"><image id=\"8\" addtime=\"1253197201\">"
                + "<thumbnail> http://img.example/8?size=72&amp;crop=1 </thumbnail>"
                + "<content>http://img.example/8?size=320&amp;crop=0</content></image></album>";
        Album album = new Album();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")),
                new AlbumXmlHandler(album));
        assertEquals("http://img.example/8?size=72&crop=1", album.getPhoto("8").getThumbnail());
        assertEquals("http://img.example/8?size=320&crop=0", album.getPhoto("8").getContent());
    }
}
