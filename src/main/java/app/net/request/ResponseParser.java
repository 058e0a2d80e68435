package app.net.request;

import java.io.IOException;
import java.io.InputStream;

//Transforms an HTTP response stream into an output object
public interface ResponseParser<T> {

    T parse(InputStream is) throws IOException;

}
