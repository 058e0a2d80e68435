package lib.feedback.shared.core.service;

import app.net.request.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//Reads the whole stream as UTF-8 text; the stream is left open for the caller
public class StringResponseParser implements ResponseParser<String> {

    @Override
    public String parse(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
