/*
 * Queues requests and their expected responses until they are taken as one packet, tracking the
 * packet's total response byte count. add appends to both queues and updates that count. prepare
 * drains both queues into the caller's lists, sums request bytes and ends the packet with an
 * end-of-packet marker or an added info query. It then resets the count for the next packet.
 */
package com.torrazo.systemconsole.sldhubchannel;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class RequestResponse {
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
    private int totalResponseBytes = 0;
    private final SldHubChannel channel;

    RequestResponse(SldHubChannel channel) {
        this.channel = channel;
    }

    public int getTotalResponseBytes() {
        return totalResponseBytes;
    }

    @Override
    public String toString() {
        return ("Request: " + requests.size() + "; Response: " + responses.size() + "; total response bytes: " + totalResponseBytes);
    }

    boolean isEmpty() {
        return requests.isEmpty() && responses.isEmpty();
    }

    void add(Request[] newRequests, Response[] newResponses) {
        requests.addAll(Arrays.asList(newRequests));
        responses.addAll(Arrays.asList(newResponses));
        if (newResponses.length > 0) {
            Response lastResponse = newResponses[newResponses.length - 1];
            // Response offsets count from the start of the packet, so the last response's end is
            // the byte count of everything queued so far.
            totalResponseBytes = lastResponse.getOffset() + lastResponse.getSize();
        }
    }

    /**
     * Both queues are drained in FIFO order into the caller's lists. Request sizes come from
     * remaining(), so a buffer that has already been read would be undercounted.
     */
    RequestResponseCounts prepare(List<Response> responseList, List<Request> requestList) {
        responses.drainTo(responseList);
        requests.drainTo(requestList);
        int totalRequestBytes = 0;
        for (Request request : requestList) {
            totalRequestBytes += request.get().remaining();
        }
        if (totalResponseBytes != 0) {
            // Mark the last response-producing request so the hub signals end of packet
            ListIterator<Request> iter = requestList.listIterator(requestList.size());
            while (iter.hasPrevious()) {
                Request r = iter.previous();
                if (Request.ensureEop(r)) {
                    break;
                }
            }
        } else { // totalResponseBytes == 0
            // Append a configuration request to get total responses of 1 byte
            Request request = Request.createConfiguration(Request.Config.RETRIEVE_INFO);
            Response response = new Response(channel, Response.ResponseType.Info, 0, Request.CONFIG_RETRIEVE_INFO_RESPONSE_SIZE, null, 0);
            requestList.add(request);
            responseList.add(response);
            totalRequestBytes += request.get().remaining();
            totalResponseBytes += request.getNumResponseBytes();
        }
        RequestResponseCounts counts = new RequestResponseCounts(totalRequestBytes, totalResponseBytes);
        // Reset so that the next add starts the count for a new packet.
        totalResponseBytes = 0;
        return counts;
    }

    static class RequestResponseCounts {
        final int numRequestBytes;
        final int numResponseBytes;

        RequestResponseCounts(int numReq, int numResp) {
            numRequestBytes = numReq;
            numResponseBytes = numResp;
        }
    }
}
