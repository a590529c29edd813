package app.descriptor

// === 方法/字段签名 ===
data class MemberSignature(
    val signature: String
)
