/*
 * Loads one ClienteFeedback record from DynamoDB on an AsyncTask background thread. Credentials
 * come from a Cognito caching provider, and the client uses the US_EAST_1 region. The key is
 * trimmed and lowercased before the lookup. The result, or null when the network is down, the item
 * is absent or any step throws, goes to the callback in onPostExecute.
 */
package app.remote.feedback;

import android.content.Context;
import android.os.AsyncTask;

import app.cache.NetworkUtils;
import app.cache.UiHelper;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.ClienteFeedback;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

public class FeedbackCloudLoader {
    /**
     * Example: "  Abc " becomes "abc", so lookups ignore surrounding spaces and letter case.
     */
    private static String normalizeKey(String key) {
        return key.trim().toLowerCase();
    }

    /**
     * The running task is returned so the caller can keep or cancel it. The callback always gets
     * called with either a record or null.
     */
    public AsyncTask fetchClient(final Context context, String clientId, final ResultCallback<ClienteFeedback> callback) {
        AsyncTask<Void, Void, ClienteFeedback> task = new AsyncTask<Void, Void, ClienteFeedback>() {
            @Override
            protected ClienteFeedback doInBackground(Void... unused) {
                // With no network the connection error is shown and null is returned without
                // contacting DynamoDB.
                if (!NetworkUtils.isNetworkAvailable()) {
                    UiHelper.showConnectionError();
                    return null;
                }
                try {
                    CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_EAST_1);
                    AmazonDynamoDBClient dynamoDbClient = new AmazonDynamoDBClient(credentials);
                    dynamoDbClient.setRegion(Region.getRegion(Regions.US_EAST_1));
                    DynamoDBMapper dynamoDbMapper = new DynamoDBMapper(dynamoDbClient);
                    // DynamoDBMapper.load returns null when no item has that hash key.
                    return dynamoDbMapper.load(ClienteFeedback.class, normalizeKey(clientId));
                } catch (Exception e) {
                    // Errors are reported the same way as a missing item: the callback gets null.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ClienteFeedback feedback) {
                // onPostExecute runs on the main thread, so the callback may update the UI.
                callback.onResult(feedback);
            }
        };
        task.execute();
        return task;
    }
}
