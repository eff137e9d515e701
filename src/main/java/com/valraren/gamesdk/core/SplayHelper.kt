/*
 * Converts JSON responses into model lists for news, events, banners, rankings and servers, and
 * copies a config response into preferences. Every method reads the value under the shared "data"
 * key and walks it with the org.json getters. The whole walk sits inside one try, so a missing or
 * mistyped field stops the parse and the method returns what it collected so far instead of
 * throwing. The methods touch no shared mutable state and can be called in any order. Only the
 * config parser has side effects, writing each setting as soon as it is read.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.util.Log

import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper

import org.json.JSONArray
import org.json.JSONObject

class SplayHelper {

    companion object {
        /**
         * The class name used as a value means its companion object, so this evaluates to the
         * simple name of the companion's class.
         */
        private val TAG = SplayHelper.javaClass.simpleName
        /**
         * Every parser reads this top-level key first. If it is absent, the parser logs and
         * returns an empty or default result.
         */
        private const val KEY_DATA = "data"

        private val mListTintuc: List<Tintuc>? = null

        /**
         * Builds the news list from non-event entries. The cap of 15 counts entries examined, not
         * entries kept. With 20 entries, 5 of them events among the first 15, the list gets 10
         * items and entries 16 to 20 are never read.
         */
        fun parseJsonObjectTinTuc(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")

            val listTinTuc = ArrayList<Tintuc>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                var i = 0
                while (i < arrayDatas.length() && i < 15) {
                    val item = arrayDatas.getJSONObject(i)
                    // A missing or non-boolean isEvent throws and ends the scan, even for an entry
                    // that would have been skipped.
                    val isEvent = item.getBoolean("isEvent")
                    if (isEvent == false) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val publishDate = item.getString("publishDate")
                        val imageUrl = item.getString("imageUrl")
                        // Both time fields are read as Long, so values beyond Int range fit. Both
                        // are required here even though news entries are not events.
                        val publishDateInt = item.getLong("publishDateInt")
                        val eventEndTimeInt = item.getLong("eventEndTimeInt")

                        val tinTuc = Tintuc(id, title, publishDate, imageUrl, publishDateInt, eventEndTimeInt)
                        listTinTuc.add(tinTuc)
                    }
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectTinTuc#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = ${listTinTuc.size}")
            return listTinTuc

        }

        /**
         * Keeps only entries whose isEvent is true, otherwise parsing exactly like the news
         * parser. It scans the same first 15 entries, so for one response the two methods split
         * those entries between them with no overlap. Its first log line carries the news parser's
         * text.
         */
        fun parseJsonObjectSukien(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")

            val listTinTuc = ArrayList<Tintuc>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                var i = 0
                while (i < arrayDatas.length() && i < 15) {
                    val item = arrayDatas.getJSONObject(i)
                    val isEvent = item.getBoolean("isEvent")
                    if (isEvent && true) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val publishDate = item.getString("publishDate")
                        val imageUrl = item.getString("imageUrl")
                        val publishDateInt = item.getLong("publishDateInt")
                        val eventEndTimeInt = item.getLong("eventEndTimeInt")

                        val tinTuc = Tintuc(id, title, publishDate, imageUrl, publishDateInt, eventEndTimeInt)
                        listTinTuc.add(tinTuc)
                    }
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectSukien#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = ${listTinTuc.size}")
            return listTinTuc

        }

        /**
         * Here data is a single object, not an array. The returned list holds either exactly one
         * DetailTinTuc or nothing: every field is read before the single add, so one missing field
         * leaves the list empty.
         */
        fun parseJsonObjectDetailTinTuc(jsonObject: JSONObject): ArrayList<DetailTinTuc> {
            Log.i(TAG, "parseJsonObjectDetailTinTuc")

            val listDetail = ArrayList<DetailTinTuc>()
            try {
                val item = jsonObject.getJSONObject(KEY_DATA)
                Log.d(TAG, "item = ${item.length()}")
                val Content = item.getString("detail")
                Log.d(TAG, "Content = ${Content}")
                val Title = item.getString("title")
                Log.d(TAG, "Title = ${Title}")
                val PublishDate = item.getLong("publishDateInt")
                Log.d(TAG, "PublishDate = ${PublishDate}")
                val isEvent = item.getBoolean("isEvent")
                Log.d(TAG, "isEvent = ${isEvent}")
                val EventEndDate = item.getLong("eventEndTimeInt")
                Log.d(TAG, "EventEndDate = ${EventEndDate}")

                // Arguments go in as title, detail text, publish time, isEvent and end time, which
                // is not the order they were read in.
                listDetail.add(DetailTinTuc(Title, Content, PublishDate, isEvent, EventEndDate))
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectDetailTinTuc#JSONException: " + e.message)
            }
            Log.d(TAG, "listDetail = ${listDetail.size}")
            return listDetail

        }

        /**
         * Keeps banners whose "type" exactly equals type_popup, with no cap on count. A bad entry
         * ends the scan and keeps the banners added before it.
         */
        fun parseJsonObjectListUrlThongBao(type_popup: String, jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlShowImage")

            val listUrl = ArrayList<Banner>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until arrayDatas.length()) {
                    val item = arrayDatas.getJSONObject(i)
                    val type = item.getString("type")
                    if (type_popup == type) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val imageUrl = item.getString("image_url")
                        val destination_url = item.getString("destination_url")
                        // sort is stored as given. The list keeps response order and nothing here
                        // orders by it.
                        val sort = item.getInt("sort")
                        val url_open_type = item.getString("url_open_type")

                        val banner = Banner(id, title, imageUrl, destination_url, sort, url_open_type)
                        listUrl.add(banner)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlShowImage#JSONException: " + e.message)
            }

            Log.i(TAG, "listUrl = ${listUrl.size}")
            return listUrl
        }

        /**
         * Filters and fails exactly like the method above, field for field, and both emit the same
         * log text.
         */
        fun parseJsonObjectListUrlShowImage(type_popup: String, jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlShowImage")

            val listUrl = ArrayList<Banner>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until arrayDatas.length()) {
                    val item = arrayDatas.getJSONObject(i)
                    val type = item.getString("type")
                    if (type_popup == type) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val imageUrl = item.getString("image_url")
                        val destination_url = item.getString("destination_url")
                        val sort = item.getInt("sort")
                        val url_open_type = item.getString("url_open_type")

                        val banner = Banner(id, title, imageUrl, destination_url, sort, url_open_type)
                        listUrl.add(banner)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlShowImage#JSONException: " + e.message)
            }

            Log.i(TAG, "listUrl = ${listUrl.size}")
            return listUrl
        }

        /**
         * Keeps every entry among the first 10 with no filtering, so the list has min(length, 10)
         * items when all rows parse. position comes from the payload rather than the loop index,
         * and rows are not re-sorted.
         */
        fun parseJsonObjectBXH(jsonObject: JSONObject): ArrayList<BXH> {
            Log.i(TAG, "parseJsonObjectBXH")

            val listBXH = ArrayList<BXH>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                var i = 0
                while (i < arrayDatas.length() && i < 10) {
                    val item = arrayDatas.getJSONObject(i)
                    val position = item.getInt("position")
                    val serverName = item.getString("serverName")
                    val roleName = item.getString("roleName")
                    val power = item.getLong("power")
                    val level = item.getInt("level")
                    val vip = item.getInt("vip")

                    val bxh = BXH(position, serverName, roleName, power, level, vip)
                    listBXH.add(bxh)
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXH#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = ${listBXH.size}")
            return listBXH

        }

        /**
         * Guild counterpart of parseJsonObjectBXH with the same cap of 10. It reads name and ceo
         * in place of roleName and vip.
         */
        fun parseJsonObjectBXHBangHoi(jsonObject: JSONObject): ArrayList<BXHBangHoi> {
            Log.i(TAG, "parseJsonObjectBXHBangHoi")

            val listBXH = ArrayList<BXHBangHoi>()
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                var i = 0
                while (i < arrayDatas.length() && i < 10) {
                    val item = arrayDatas.getJSONObject(i)
                    val position = item.getInt("position")
                    val serverName = item.getString("serverName")
                    val name = item.getString("name")
                    val power = item.getLong("power")
                    val level = item.getInt("level")
                    val ceo = item.getString("ceo")

                    val bxh = BXHBangHoi(position, serverName, name, power, level, ceo)
                    listBXH.add(bxh)
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXHBangHoi#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = ${listBXH.size}")
            return listBXH

        }

        fun parseJsonObjectBXHServer(jsonObject: JSONObject): ArrayList<Server> {
            Log.i(TAG, "parseJsonObjectBXHServer")
            val listServer = ArrayList<Server>()
            // The fixed entry with id 0 is added before parsing, so the result always has it first
            // and is never empty. Three servers in the response give 4 items, and a failed parse
            // gives 1. Nothing checks whether a response server also uses id 0.
            listServer.add(Server(0, "Tất cả server"))
            try {
                val arrayDatas = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until arrayDatas.length()) {
                    val item = arrayDatas.getJSONObject(i)
                    val serverId = item.getInt("serverId")
                    val serverName = item.getString("serverName")

                    val server = Server(serverId, serverName)
                    listServer.add(server)
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXHServer#JSONException: " + e.message)
            }

            Log.i(TAG, "listServer = ${listServer.size}")
            return listServer

        }

        /**
         * Returns sdkStatus and saves the other settings to preferences in the order they are
         * read.
         */
        fun parseJsonGetConfig(context: Context, jsonObject: JSONObject): Boolean {
            Log.i(TAG, "parseJsonObjectBXHServer")
            // Defaults to true, so a response with no data object or no sdkStatus reports true.
            // Once sdkStatus is read, a later failure still returns its value. Only the settings
            // before the failing field are saved, and the rest keep their earlier stored values.
            var status: Boolean = true
            try {
                val data = jsonObject.getJSONObject(KEY_DATA)

                val sdkStatus = data.getBoolean("sdkStatus")

                status = sdkStatus

                val sdkReviewUrl = data.getString("sdkReviewUrl")
                SharedPrefHelper.writeString(context, "sdkReviewUrl", sdkReviewUrl)
                Log.i(TAG, "sdkReviewUrl = ${sdkReviewUrl}")

                // This flag is saved through SplayPrefHelper rather than SharedPrefHelper. If
                // getInstance returns null, the !! throws inside the try and none of the settings
                // after it are written.
                val statusIngameButton = data.getBoolean("butonAdroid")
                SplayPrefHelper.getInstance(context)!!.setIngameButton(statusIngameButton)
                Log.i(TAG, "statusIngameButton = ${statusIngameButton}")

                val websiteUrl = data.getString("websiteUrl")
                SharedPrefHelper.writeString(context, "websiteUrl", websiteUrl)
                Log.i(TAG, "websiteUrl = ${websiteUrl}")

                val fanpageUrl = data.getString("fanpageUrl")
                SharedPrefHelper.writeString(context, "fanpageUrl", fanpageUrl)
                Log.i(TAG, "fanpageUrl = ${fanpageUrl}")

                val groupUrl = data.getString("groupUrl")
                SharedPrefHelper.writeString(context, "groupUrl", groupUrl)
                Log.i(TAG, "groupUrl = ${groupUrl}")

                val messagerUrl = data.getString("messagerUrl")
                SharedPrefHelper.writeString(context, "messagerUrl", messagerUrl)
                Log.i(TAG, "messagerUrl = ${messagerUrl}")

                val mobile = data.getString("mobile")
                SharedPrefHelper.writeString(context, "mobile", mobile)
                Log.i(TAG, "mobile = ${mobile}")

                // The four ranking flags are stored under the same names as their JSON keys.
                val hasRanking = data.getBoolean("hasRanking")
                SharedPrefHelper.writeBoolean(context, "hasRanking", hasRanking)

                val rankGroup = data.getBoolean("rankGroup")
                SharedPrefHelper.writeBoolean(context, "rankGroup", rankGroup)

                val rankPower = data.getBoolean("rankPower")
                SharedPrefHelper.writeBoolean(context, "rankPower", rankPower)

                val rankLevel = data.getBoolean("rankLevel")
                SharedPrefHelper.writeBoolean(context, "rankLevel", rankLevel)

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonGetConfig#JSONException: " + e.message)
            }

            return status
        }

    }
}
