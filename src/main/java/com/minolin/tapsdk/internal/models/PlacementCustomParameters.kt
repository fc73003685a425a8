/*
 * Holds up to five key/value parameters for a placement and turns them into a JSON object. Each
 * parameter is made through its Builder, whose build checks the key and value before constructing
 * it. addParameter enforces the count limit, and fromMap sends every map entry through both
 * checks. When keys repeat in the list, toMap keeps the later entry, so the later value is the one
 * written to the JSON.
 */
package com.minolin.tapsdk.internal.models

import org.json.JSONObject
import java.io.Serializable
import java.util.HashMap

/**
 * Used to configure PlacementCustomParameters.
 *
 * Note: If the same key is specified from multiple pass values at the same time, the later specified value (arrayIndex of parameters) will be prioritized.
 */
class PlacementCustomParameters : Serializable {
    /**
     * This list grows only in addParameter, so its size never exceeds MAX_PASS_VALUES.
     */
    private val parameterList: MutableList<PlacementParameter> = mutableListOf()

    @Suppress("SameParameterValue")
    data class PlacementParameter(
        val key: String,
        val value: String
    ) : Serializable {
        class Builder {
            private var key: String? = null
            private var value: String? = null

            //region internal
            private fun validatePlacementPassValues() {
                // The checks run in order, and only the first failure is thrown. An empty value
                // passes. A value of 256 characters is accepted, while 257 throws.
                when {
                    key == null -> throw PlacementCustomParametersException("The parameter key can't be null")
                    key!!.isEmpty() -> throw PlacementCustomParametersException("The parameter key size can't be zero")
                    value == null -> throw PlacementCustomParametersException("The parameter value can't be null")
                    value!!.length > MAX_VALUE_LENGTH -> throw PlacementCustomParametersException(
                        String.format(
                            "The parameter value length should be less than %d characters",
                            MAX_VALUE_LENGTH
                        )
                    )
                }
            }
            //endregion

            //region parameters
            fun key(key: String): Builder {
                this.key = key
                return this
            }

            fun value(value: String): Builder {
                this.value = value
                return this
            }

            @Throws(PlacementCustomParametersException::class)
            fun build(): PlacementParameter {
                validatePlacementPassValues()
                // These !! cannot fail, because validation has already thrown for a null key or a
                // null value.
                return PlacementParameter(key!!, value!!)
            }
            //endregion
        }
    }

    //region internal
    private fun toMap(): HashMap<String, String> {
        val map = hashMapOf<String, String>()
        // Later entries overwrite earlier ones, so (a,1) followed by (a,2) gives {a=2}.
        parameterList.forEach {
            map[it.key] = it.value
        }

        return map
    }
    //endregion

    //region parameters
    @Throws(PlacementCustomParametersException::class)
    fun addParameter(parameter: PlacementParameter) {
        // If five parameters are already held, adding a sixth throws and the list stays unchanged.
        if (parameterList.size < MAX_PASS_VALUES) {
            parameterList.add(parameter)
        } else {
            throw PlacementCustomParametersException(
                String.format(
                    "Maximum number of parameters exceeded (%d)",
                    MAX_PASS_VALUES
                )
            )
        }
    }

    fun toJson(): JSONObject {
        val map = toMap()
        return JSONObject(map)
    }

    @Throws(PlacementCustomParametersException::class)
    fun fromMap(map: Map<String, String>): PlacementCustomParameters {
        // An oversized map throws before any entry is validated.
        if (map.size > MAX_PASS_VALUES) {
            throw PlacementCustomParametersException(
                String.format(
                    "The maximum number of parameters is %d",
                    MAX_PASS_VALUES
                )
            )
        }

        val parameters = PlacementCustomParameters()
        // Map keys are unique, so no duplicate keys arise here. An invalid entry throws partway
        // through the loop, and the partly filled result is discarded.
        map.forEach {
            parameters.addParameter(
                PlacementParameter.Builder()
                    .key(it.key)
                    .value(it.value).build()
            )
        }
        return parameters
    }
    //endregion

    //region constants
    class PlacementCustomParametersException(message: String) : Exception(message)

    companion object {
        /**
         * This limit is shared by addParameter and fromMap.
         */
        const val MAX_PASS_VALUES = 5
        /**
         * Values of this length pass; only longer values are rejected.
         */
        const val MAX_VALUE_LENGTH = 256
    }
    //endregion
}
