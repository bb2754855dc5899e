import com.elverel.certificates.SSLUtils;

import java.nio.file.Path;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * GETs an https URL trusting only the certificates in a key store file.
 * Arguments: key store file, its password, URL.
 */
public class HttpsGet {
    public static void main(String[] args) throws Exception {
        HttpResponse response = SSLUtils.constructHttpsClient(Path.of(args[0]), args[1]).execute(new HttpGet(args[2]));
        System.out.println(response.getStatusLine());
        System.out.println(EntityUtils.toString(response.getEntity()));
    }
}
