// Stand-in for Navigation's route builder and kotlinx serial kinds, as ComposeContentLambda names them.
package unnamed

import kotlinx.serialization.KSerializer

enum class ParameterLocation { PATH, QUERY }

open class ElementKind

class ListKind : ElementKind()

// Builds "path/segment?name=value&...": path arguments extend path, query arguments collect after it.
class RequestUrlBuilder(@JvmField val serializer: KSerializer<*>, @JvmField var path: String) {
    private val query = StringBuilder()

    fun appendQueryParameter(name: String, value: String) {
        query.append(if (query.isEmpty()) '?' else '&').append(name).append('=').append(value)
    }

    fun build() = path + query
}
