/*
 * Applies a batch of provider operations through a BatchApplier in chunks of at most 250, and
 * joins the results into one array in input order.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;

public class BatchUtils
{
	public static ContentProviderResult[] applyBatchInChunks(String authority, ArrayList<ContentProviderOperation> operations, BatchApplier applier) {
		// Null or empty input returns an empty array without calling the applier.
		if(operations == null || operations.isEmpty())
		{
			return new ContentProviderResult[0];
		}
		final int operationsSize = operations.size();
		final int maxBatchSize = 250;
		// Up to 250 operations go through in one call, and the applier's array is returned as it
		// is.
		if(operationsSize <= maxBatchSize)
		{
			return applier.applyBatch(authority, operations);
		}
		else
		{
			ArrayList<ContentProviderResult> results = new ArrayList<>(operationsSize);
			ArrayList<ContentProviderOperation> currentOps = new ArrayList<>();
			int max = operationsSize -1;
			for(int i = 0; i < operationsSize; i++)
			{
				ContentProviderOperation operation = operations.get(i);
				currentOps.add(operation);
				// Example: 600 operations flush at i = 249, 499 and 599, giving chunks of 250, 250
				// and 100. Each chunk is a separate call, so an exception stops the loop after the
				// earlier chunks were already applied.
				if(currentOps.size() == maxBatchSize || i == max)
				{
					ContentProviderResult[] batchResult = applier.applyBatch(authority, currentOps);
					// A null or empty chunk result adds nothing, so the joined array can be
					// shorter than the input.
					if(batchResult != null && batchResult.length > 0)
					{
						for(ContentProviderResult result : batchResult)
						{
							results.add(result);
						}
					}
					// Starts a new list rather than clearing the one just passed to the applier.
					currentOps = new ArrayList<>();
				}
			}
			return results.toArray(new ContentProviderResult[results.size()]);
		}
	}

	public static interface BatchApplier
	{
		ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations);
	}
}
