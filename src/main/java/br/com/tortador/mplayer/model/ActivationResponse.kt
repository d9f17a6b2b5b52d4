package br.com.tortador.mplayer.model

// Resposta de gerar-codigo e checar-ativacao; qualquer campo pode faltar
data class ActivationResponse(
    val ativo: Boolean? = null,
    val codigo: String? = null
)
