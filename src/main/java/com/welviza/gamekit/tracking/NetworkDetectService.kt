/*
 * Runs ping and traceroute diagnostics against a configured target and turns the raw output into
 * flat string maps for reporting. Each public method splits the target with checkDetectTarget and
 * hands the host to an engine tool function inside a NetworkDetectPromise. It then parses the
 * lines that come back. On the JVM, ping output is matched line by line against the companion
 * regexes; on other platforms it is read as bare numbers. Either way it is collected into a
 * PingResult and flattened by checkPingResult, while traceroute output is flattened directly.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.NetworkDetectConfig
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.mwarning
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.mp.platform
import com.welviza.gamekit.mp.RunningPlatform
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

class NetworkDetectService(engine: GameKitEngineInterface) : UdpBaseService(engine) {

    val networkDetectConfig: NetworkDetectConfig
        get() = Globals.remoteGameConfig?.networkDetectConfig ?: NetworkDetectConfig()

    private fun checkDetectTarget(detectTarget: String): Pair<String, String> {
        var url = detectTarget
        if (detectTarget.startsWith("https://")) {
            url = detectTarget.removePrefix("https://")
        }
        if (detectTarget.startsWith("http://")) {
            url = detectTarget.removePrefix("http://")
        }
        val ipPort = url.split(":").toMutableList()
        when (ipPort.size) {
            0, 1 -> {
                return Pair(url, "")
            }

            else -> {
                val port = ipPort.last()
                // Counts the port plus its colon, so cutting this many characters from the end
                // leaves only the host.
                val suffixCount = (port.length + 1)
                val newUrl = url.substring(0, url.length - suffixCount)
                return Pair(newUrl, port)
            }
        }
    }
    /**
     * An empty target resolves at once with an empty map and never calls the engine; the port is
     * dropped because ping only takes a host.
     */
    fun doPingDetection(detectTarget: String): PromiseInterface<Map<String, String>> {
        if (detectTarget.isEmpty()) {
            mwarning("Game network test target is not set")
            return Promise.resolvedPromise(mapOf())
        }
        val (host, _) = checkDetectTarget(detectTarget)

        // The ping count comes from the remote config, and the original target string, not the
        // stripped host, is reported as target_address.
        return NetworkDetectPromise(host) { target, resolve ->
            engine.toolFunctions.netPing(networkDetectConfig.pingCount, target, resolve)
        }.then { scope, it ->
                this@NetworkDetectService.parsePingResult(it, detectTarget)
            }.otherwise { scope, it ->
                merror("[PingDetection] target = ${detectTarget} error = ${it.message}")
            }
    }

    fun doTracerouteDetection(detectTarget: String, maxHop: Int): PromiseInterface<Map<String, String>> {
        if (detectTarget.isEmpty()) {
            mwarning("Game network test target is not set")
            return Promise.resolvedPromise(mapOf())
        }
        val (host, port) = checkDetectTarget(detectTarget)
        mwarning("NetworkDetectService.doTracerouteDetection -> traceroute $host -> port=${port}")
        // Unlike ping, traceroute passes the port on, which is empty when the target has none.
        return NetworkDetectPromise(host) { target, resolve ->
            engine.toolFunctions.netTraceroute(target, port, maxHop, resolve)
        }.then { scope, it ->
                this@NetworkDetectService.parseTracerouteResult(it, detectTarget)
            }.otherwise { scope, it ->
                merror("NetworkDetectService.doTracerouteDetection -> traceroute ${detectTarget} error = ${it.message}")
            }
    }

    private fun parsePingResult(origin: List<String>, target: String): Map<String, String> {
        val parseResult = if (platform == RunningPlatform.JVM) {
            parsePingResultJvm(origin, target)
        } else {
            parsePingResultNative(origin, target)
        }
        return checkPingResult(parseResult)
    }

    /**
     * diag_type "1" marks ping, where traceroute uses "2"; network type, carrier and client IP
     * come from package settings, not from the ping output.
     */
    private fun checkPingResult(pingResult: PingResult): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result["network_type"] = Globals.packageSetting.get("network_environment")
        result["carrier"] = Globals.packageSetting.get("network_operator")
        result["packet_loss_rate"] = pingResult.loss
        result["times"] = pingResult.packetCount.toString()
        result["target_address"] = pingResult.targetAddress
        result["target_ip"] = pingResult.targetIp
        result["diag_type"] = "1"
        result["client_ip"] = Globals.packageSetting.get("client_ip")
        // With no collected replies, min, max and avg are all reported as "0".
        if (pingResult.ttlList.isNotEmpty()) {
            result["min"] = pingResult.ttlList.min().toString()
            result["max"] = pingResult.ttlList.max().toString()
            result["avg"] = pingResult.ttlList.average().toString()
        } else {
            result["min"] = "0"
            result["max"] = "0"
            result["avg"] = "0"
        }
        if (pingResult.roundTrip.isNotEmpty()) {
            // Keeps the last slash-separated number, e.g. "10.1/12.3/15.0/1.2" gives mdev "1.2";
            // the native parser never sets roundTrip, so it always reports "0".
            result["mdev"] = pingResult.roundTrip.split("/").last()
        } else {
            result["mdev"] = "0"
        }
        return result
    }

    /**
     * Expects one number per reply followed by the target IP as the last element; last() throws on
     * an empty list. A "0" counts as lost, so ["12.5", "0", "13.1", ip] gives packetCount 3,
     * values 12.5 and 13.1 and a loss of about 33.3%.
     */
    private fun parsePingResultNative(origin: List<String>, target: String): PingResult {
        val pingResult = PingResult().also { result ->
            result.targetAddress = target
            result.targetIp = origin.last()
            val originList = origin.toMutableList()
            // remove the target ip
            originList.removeLastOrNull()
            result.packetCount = originList.size
            var lossCount = 0
            originList.forEach { line ->
                mdebug("[parse ping] $line")
                if (line != "0") {
                    result.ttlList.add(line.toDouble())
                } else {
                    lossCount++
                }
            }
            result.setLossCount(lossCount)
        }
        return pingResult
    }

    /**
     * Each line is tried against all four regexes, so one line can fill several fields; a failure
     * on one line is logged and parsing continues with the next.
     */
    private fun parsePingResultJvm(origin: List<String>, target: String): PingResult {
        val pingResult = PingResult().also { result ->
            origin.forEach { line ->
                mdebug("[parse ping] -> origin -> $line")
                try {
                    matchDomainRegex(line)?.let {
                        it.groupValues.forEachIndexed { index, s ->
                            if (index == 2) {
                                result.targetIp = s
                            }
                        }
                    }
                    matchPingRegex(line)?.let {
                        it.groupValues.forEachIndexed { index, s ->
                            if (index == 6) {
                                result.ttlList.add(s.toDouble())
                            }
                        }
                    }
                    matchStatisticsRegex(line)?.let {
                        it.groupValues.forEachIndexed { index, s ->
                            when (index) {
                                // Group 1 is the transmitted count and group 3 the loss text, e.g.
                                // "4 packets transmitted, 4 received, 0% packet loss" gives 4 and
                                // "0%".
                                1 -> {
                                    result.packetCount = s.toInt()
                                }
                                3 -> {
                                    result.loss = s
                                }
                            }
                        }
                    }
                    matchRoundTripRegex(line)?.let{
                        it.groupValues.forEachIndexed { index, s ->
                            println("[parse round_trip] [index-$index] $s ")
                            if (index == 3) {
                                result.roundTrip = s
                            }
                        }
                    }
                } catch (e: Exception)  {
                    merror("[parse ping error] ${e.message}")
                }
            }
            result.targetAddress = target
        }
        return pingResult
    }

    class PingResult {
        var packetCount: Int = 0

        val ttlList: MutableList<Double> = mutableListOf()

        var targetIp: String = ""

        var targetAddress: String = ""

        var loss: String = ""

        var roundTrip: String = ""

        /**
         * Reads packetCount, so the count must be set first; a count of zero reports "100%".
         */
        fun setLossCount(cnt: Int) {
            loss = if (packetCount > 0) {
                ((cnt / packetCount.toDouble()) * 100).toString() + "%"
            } else {
                "100%"
            }
        }
    }

    /**
     * The last element is the target IP and every earlier one is a hop, so ["a", "b", ip] gives
     * trace_hops "a;b"; the list must not be empty.
     */
    private fun parseTracerouteResult(origin: List<String>, target :String = ""): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result["network_type"] = Globals.packageSetting.get("network_environment")
        result["carrier"] = Globals.packageSetting.get("network_operator")
        result["target_address"] =  target
        result["target_ip"] =  origin.last()
        result["diag_type"] = "2"
        result["client_ip"] = Globals.packageSetting.get("client_ip")
        val host = origin.toMutableList()

        // remove the last
        host.removeLastOrNull()
        val hosts = host.joinToString(";")
        result["trace_hops"] = hosts
        return result
    }

    private companion object {
        val pingRegEx = "(?:\\[(?<ts>[0-9.]+)] )?(?<size>[0-9]+) bytes from (.*?): icmp_seq=(?<seq>[0-9]+) ttl=(?<ttl>[0-9.]+)(?: time=(?<rtt>[0-9.]+) (?<rttmetric>\\w+))?".toRegex()

        val statisticsRegEx = "(?<count>[0-9]+) packets[a-z\\s]*, (?<rec>[0-9]+) [a-z\\s]*received, (?<lost>[0-9.%]+) [a-z\\s]*loss".toRegex()

        val domainRegEx = "PING (?<domain>[0-9a-zA-Z.-]+) \\((?<ip>[0-9.]+)\\)(.*?)".toRegex()

        val roundTripRegEx = "(?<type>.*?) min/avg/max/(?<name>.*?) = (?<roundTrip>[0-9./]+) ms".toRegex()
        fun matchPingRegex(s: String) = pingRegEx.find(s)

        fun matchDomainRegex(s: String) = domainRegEx.find(s)

        fun matchStatisticsRegex(s: String) = statisticsRegEx.find(s)

        fun matchRoundTripRegex(s: String) = roundTripRegEx.find(s)
    }
}
