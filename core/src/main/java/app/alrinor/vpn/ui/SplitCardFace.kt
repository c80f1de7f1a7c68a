package app.alrinor.vpn.ui

// Что показывает лицевая сторона карточки split: неактивен, режим исключения или включения.
enum class SplitCardFace { INACTIVE, EXCLUDE, INCLUDE }
